package com.welvitro.ccollab.webclient.reviewfile.convos.convo;

/**
 * Marker interface for the file conversations model; declares no methods.
 */
public interface IFileConvosModel
{
}
