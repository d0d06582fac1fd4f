package com.welvitro.ccollab.datamodel.client.unversioned;
public interface IUnversionedClientApi extends com.google.gwt.user.client.rpc.RemoteService {}
