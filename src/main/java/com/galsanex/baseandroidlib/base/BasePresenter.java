package com.galsanex.baseandroidlib.base;

/**
 * Base of the screens' presenters. Views that a presenter drives implement BaseListener.
 */
public class BasePresenter {

    public interface BaseListener {
        void onShowLoading();

        void onHideLoading();

        void onShowMessage(String title, String message);
    }
}
