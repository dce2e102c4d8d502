/*
 * Callbacks LoginPresenter uses to update the login screen, implemented by LoginActivity.
 */
package com.zentezo.helppoor.login;

public interface LoginView {
    void showProgress();

    void hideProgress();

    void loginFail(String errorMsg);

    void loginSuccess();
}
