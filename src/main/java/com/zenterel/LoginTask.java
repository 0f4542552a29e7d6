/*
 * Runs one login request and posts the owner's loginOk or loginFailed runnable to its handler. The
 * body is owner.buildQuery() plus the action code, with SignUtil's signature appended directly.
 * Success needs status "1" and a non-negative user_account; that account is stored with
 * setUserAccount before loginOk is posted.
 */
package com.zenterel;

class LoginTask implements Runnable {
    final int actionCode;
    final AccountClient owner;

    LoginTask( AccountClient owner, int actionCode ) {
        this.owner = owner;
        this.actionCode = actionCode;
    }

    public void run()
    {
        try {
            String query = owner.buildQuery();
            // For example, a query of a=1 with action code 2 gives a=1&<actionKey>=2.
            String params = (new StringBuilder()).append(query).append("&").append(RequestParams.actionKey).append("=").append(actionCode).toString();
            // the signature is appended right after the parameters
            String sign = SignUtil.sign(params);
            String url = (new StringBuilder()).append(params).append(sign).toString();
            String result = owner.http.post( ApiPaths.loginUrl, url );
            long userAccount = -1L;
            String userAccountStr = "";

            // For an empty or blank reply, lastStatus is set to the reply itself, which may be
            // null.
            if( result == null || result.trim().equals("") )
            {
                owner.lastStatus = result;
                owner.handler.post(owner.loginFailed);
            } else {
                owner.lastStatus = owner.jsonField(result, "status");
                if (owner.lastStatus == null) {
                    owner.lastStatus = result;
                    owner.handler.post(owner.loginFailed);
                } else if (!owner.lastStatus.equals("1")) {
                    owner.handler.post(owner.loginFailed);
                } else {
                    userAccountStr = owner.jsonValue( result, "user_account" );
                    // Only the empty string is rejected here. Text that is not a number makes
                    // parseLong throw, and the catch turns that into loginFailed.
                    if( "".equals(userAccountStr) ) {
                        owner.handler.post(owner.loginFailed);
                    } else {
                        userAccount = Long.parseLong(userAccountStr);
                        if( userAccount < 0 ) {
                            owner.handler.post(owner.loginFailed);
                        } else {
                            owner.setUserAccount( userAccount );
                            owner.handler.post(owner.loginOk);
                        }
                    }

                }

            }
        }
        catch( Exception e ) {
            // Any exception, including a failed post, ends in loginFailed and leaves lastStatus
            // unchanged.
            owner.handler.post(owner.loginFailed);
        }

    }
}
