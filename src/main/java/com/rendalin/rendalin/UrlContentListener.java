/*
 * Callback contract reporting fetched URL text, a failure, or a progress value.
 */
package com.rendalin.rendalin;

interface UrlContentListener{
    public void onUrlContentGet(String result);
    public void onUrlContentFail();
    public void onProgressUpdate(Integer progress);
}
