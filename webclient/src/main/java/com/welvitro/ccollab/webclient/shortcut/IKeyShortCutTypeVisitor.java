package com.welvitro.ccollab.webclient.shortcut;

/**
 * The interface of visitor which introduce the different methods to
 * handle different types of {@link KeyShortCutType}
 */
public interface IKeyShortCutTypeVisitor<T> {
    T visitPrevFile();

    T visitNextFile();

    T visitPrevLocation();

    T visitNextLocation();

    T visitPrevLine();

    T visitNextLine();

    T visitCreateComment();

    T visitCreateDefect();

    T visitPageUp();

    T visitPageDown();

    T visitFirstPage();

    T visitLastPage();

    T visitPushpinOn();

    T visitLockOn();

    T visitZoomPanOn();
}
