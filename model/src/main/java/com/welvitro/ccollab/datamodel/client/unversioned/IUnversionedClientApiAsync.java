package com.welvitro.ccollab.datamodel.client.unversioned;
public interface IUnversionedClientApiAsync {}
