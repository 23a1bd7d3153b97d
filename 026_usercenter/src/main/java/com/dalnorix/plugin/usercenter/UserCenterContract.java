/*
 * Sets the contract between the user-center page and its logic: a Presenter that handles QR-code
 * and account logins, polling for the login result, and logout, and a View that the presenter
 * drives. Through the View it shows warnings, QR codes and field focus on errors, and it switches
 * between the login and logout components. SelectCallback carries back the id chosen from an
 * enterprise list.
 */
package com.dalnorix.plugin.usercenter;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.mvp.BasePresenter;
import com.dalnorix.evs.mvp.BaseView;
import com.dalnorix.xul.XulDataNode;

public interface UserCenterContract {
    /**
     * Receives the id picked from the list passed to onSelectEnterprise.
     */
    interface SelectCallback {
        void onSelect(String id);
    }

    interface Presenter extends BasePresenter {
        void getQRCode();

        void removeQRCodeData();

        /**
         * UserCenter asks for a new QR code only while this returns false.
         */
        boolean pollingTimeOut();

        void loginByState();

        /**
         * login by account
         *
         * @param account  account
         * @param password password
         */
        void login(String account, String password);

        void loginForZhaopai(String account, String password);

        /**
         * login by enterprise account
         *
         * @param enterpriseCode enterpriseCode
         * @param userCode       userCode
         * @param password       password
         */
        void loginByCode(String enterpriseCode, String userCode, String password);

        /**
         * query the login result
         */
        void startQueryLoginResult();

        /**
         * logout;
         */
        void logout();

        void detach();
    }

    interface View extends BaseView<Presenter> {

        void showFeedback(String msg);

        BaseBehavior getBehavior();

        void onSelectEnterprise(XulDataNode elements, SelectCallback callback);

        void showQRCode(String url);

        void showQRCodeRetry();


        /**
         * UserCenter maps 1, 2 and 0 to the enterprise-code, user-code and password fields.
         */
        void onLoginError(int errorCode);

        void showLoginView();

        void showLogoutView();


    }
}
