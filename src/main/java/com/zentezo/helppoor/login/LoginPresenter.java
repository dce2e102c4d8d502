/*
 * Links LoginView and LoginModel: tryLogin shows progress before sending, and each model callback
 * hides progress before telling the view the outcome.
 */
package com.zentezo.helppoor.login;

import android.content.Context;

public class LoginPresenter implements LoginModel.LoginListener {

    private LoginView mView;
    private LoginModel mModal;

    public LoginPresenter(Context context, LoginView loginView) {
        mView = loginView;
        // The model stores this presenter as a static listener, so the newest presenter receives
        // all later results.
        mModal = new LoginModel(context);
        mModal.setListener(this);
    }

    public void tryLogin(String userName, String password){
        mView.showProgress();
        mModal.login( userName, password);
    }

    @Override
    public void onSuccess() {
        mView.hideProgress();
        mView.loginSuccess();
    }

    @Override
    public void onFail(String failMsg) {
        mView.hideProgress();
        mView.loginFail(failMsg);
    }
}
