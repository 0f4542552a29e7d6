/*
 * Logs in with a session token and posts the owner's tokenOk or tokenFailed runnable to its
 * handler. Reply handling matches LoginTask: status "1" with a non-negative user_account leads to
 * setUserAccount and tokenOk, and any other outcome, including an exception, leads to tokenFailed.
 */
package com.zenterel;

class TokenLoginTask implements Runnable {
    final String sessionToken;
    final AccountClient owner;

    TokenLoginTask( AccountClient owner, String sessionToken )
    {
        this.owner = owner;
        this.sessionToken = sessionToken;
    }

    public void run() {
        try {
            // The token alone is the post body, and no signature is added here.
            String result = owner.http.post( ApiPaths.tokenLoginUrl, sessionToken );
            if( result == null || result.trim().equals("") )
            {
                owner.lastStatus = result;
                owner.handler.post(owner.tokenFailed);
            } else {
                owner.lastStatus = owner.jsonField(result, "status");
                if (owner.lastStatus == null) {
                    owner.lastStatus = result;
                    owner.handler.post(owner.tokenFailed);
                } else if (!owner.lastStatus.equals("1")) {
                    owner.handler.post(owner.tokenFailed);
                } else {
                    String userAccountStr = owner.jsonValue(result, "user_account");
                    if ("".equals(userAccountStr)) {
                        owner.handler.post(owner.tokenFailed);
                    } else {
                        // Text that is not a number throws here, and the catch posts tokenFailed.
                        long ua = Long.parseLong(userAccountStr);
                        if (ua < 0) {
                            owner.handler.post(owner.tokenFailed);
                        } else {
                            owner.setUserAccount(ua);
                            owner.handler.post(owner.tokenOk);
                        }
                    }
                }
            }
        } catch( Exception e ) {
            owner.handler.post(owner.tokenFailed);
        }

    }
}
