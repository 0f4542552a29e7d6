/*
 * Fetches one server parameter value for pKey and posts an AdRenderer, built from this task and
 * the value, to the owner's handler. The post passes 5000 and 5000 as extra arguments. A non-blank
 * p_value from a reply with status "1" is saved with PKeyStore.save and delivered. Every other
 * reply delivers PKeyStore.load for pKey with defaultValue instead.
 */
package com.zenterel;

class PKeyQueryTask implements Runnable {
    final AccountClient owner;
    final String pKey;
    final String defaultValue;
    final GOPListener listener;

    PKeyQueryTask(AccountClient owner, String pKey, String defaultValue, GOPListener listener) {
        this.owner = owner;
        this.pKey = pKey;
        this.defaultValue = defaultValue;
        this.listener = listener;
    }

    /**
     * Posting through the handler moves delivery off the thread that runs this task.
     */
    private void deliver(String val) {
        owner.handler.post(new AdRenderer(this ,val));
    }

    public void run() {
        // If any step throws, including PKeyStore, the task ends without delivering a value.
        try {
            String queryStr = owner.buildQuery();
            String params = queryStr + "&p_key=" + pKey;
            String result = owner.http.post( ApiPaths.paramUrl, params, 5000, 5000 );
            String pValue;
            if( result == null || result.trim().equals("") ) {
                // An empty reply sets lastStatus to "", unlike the login tasks, which store the
                // reply itself.
                owner.lastStatus = "";
                deliver( PKeyStore.load(owner.context,pKey,defaultValue) );
            } else {
                owner.lastStatus = owner.jsonField( result, "status" );
                if( owner.lastStatus == null ) {
                    owner.lastStatus = result;
                    deliver( PKeyStore.load(owner.context, pKey, defaultValue) );
                } else if( ! owner.lastStatus.equals( "1" ) ) {
                    deliver( PKeyStore.load(owner.context, pKey, defaultValue) );
                } else {
                    pValue = owner.jsonValue( result, "p_value" );
                    // A blank value is neither saved nor delivered, so the stored value or the
                    // default is used.
                    if( pValue == null || pValue.trim().equals("") ) {
                        deliver( PKeyStore.load(owner.context, pKey, defaultValue) );
                    } else {
                        PKeyStore.save(owner.context, pKey, pValue);
                        deliver( pValue );
                    }
                }
            }
        }
        catch( Exception e ) {

        }
    }
}
