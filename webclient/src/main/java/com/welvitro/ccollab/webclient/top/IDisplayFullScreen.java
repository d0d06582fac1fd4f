package com.welvitro.ccollab.webclient.top;

/** Allows a view to take the entire browser screen real estate, including the part usually taken by the ITopView
*/
public interface IDisplayFullScreen extends IRequiresLayout
{
}
