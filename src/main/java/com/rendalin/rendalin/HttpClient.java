/*
 * Runs one GET or one POST at a time on AsyncTasks and reports the response body, or a failure, to
 * a single HttpContentListener along with the client's current tag. A background task reads the
 * whole body line by line and returns null on any exception. onPostExecute then calls back into
 * this client, which replaces both tasks, clears running and forwards the result. Fresh task
 * objects are needed after every result because an AsyncTask executes only once.
 */
package com.rendalin.rendalin;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpClient implements UrlContentListener {

    /**
     * Sent back with every result so one listener can tell requests apart; setTag changes it for
     * results delivered later.
     */
    private String tag;
    private HttpContentListener listener;

    private GetUrlContentTask task;
    private PostUrlTask postTask;
    /**
     * Guards getUrl only; postUrl checks the POST task's status instead.
     */
    private boolean running;

    public interface HttpContentListener {
        void onHttpContentGet(String tag, String content);
        void onHttpContentFail(String tag);
    }

    public HttpClient(String tag, HttpContentListener listener) {
        this.tag = tag;
        this.listener = listener;

        task = new GetUrlContentTask(this);
        postTask = new PostUrlTask(this);
        running = false;
    }

    /**
     * A call made while a GET is running is logged and dropped, not queued.
     */
    public void getUrl(String url) {
        if(running) {
            Log.w("HTTP", "Task already running");
        } else {
            running = true;
            task.execute(url);
        }
    }

    /**
     * The POST task is replaced only in the result callbacks, and a task runs only once. A postUrl
     * call made while a POST is pending is logged and dropped.
     */
    public void postUrl(String url, List<Pair<String,String>> params) {
        if(postTask.getStatus() != AsyncTask.Status.PENDING) {
            Log.w("HTTP", "Post already running");
            return;
        }
        // The URL goes into the task field before execute, because doInBackground reads it from
        // there.
        postTask.SetUrl(url);
        postTask.execute(params);
    }

    public void setTag(String t) {
        tag = t;
    }

    @Override
    public void onUrlContentGet(String content) {
        // Both tasks are renewed whichever one finished, and running is cleared before the
        // listener runs, so the listener may start the next request from inside this callback.
        task = new GetUrlContentTask(this);
        postTask = new PostUrlTask(this);
        running = false;
        listener.onHttpContentGet(tag, content);
    }

    @Override
    public void onUrlContentFail() {
        task = new GetUrlContentTask(this);
        postTask = new PostUrlTask(this);
        running = false;
        listener.onHttpContentFail(tag);
    }

    /**
     * Progress values are ignored.
     */
    @Override
    public void onProgressUpdate(Integer progress) {

    }


    private class GetUrlContentTask extends AsyncTask<String, Integer, String> {

        private UrlContentListener listener;

        public GetUrlContentTask(HttpClient client) {
            this.listener = client;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                // No body is sent: with output enabled, Android's connection would send a POST.
                connection.setDoOutput(false);
                // 30-second limits for connecting and for each read.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.connect();

                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String s = "";
                String line = null;
                while ((line = rd.readLine()) != null) {
                    // Every line, including the last, gets a trailing "\n": a body "ok" comes back
                    // as "ok\n". An empty body returns "", which still counts as success.
                    s = s + line + "\n";
                }
                return s;
            } catch (Exception e) {
                // Any exception becomes null, the failure signal; this includes the IOException
                // getInputStream throws for status codes of 400 and above.
                Log.e("Http Client", e.toString());
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if(values.length > 0) {
                listener.onProgressUpdate(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread after doInBackground; null maps to the failure callback.
            if(s == null) {
                listener.onUrlContentFail();
            } else {
                listener.onUrlContentGet(s);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    private class PostUrlTask extends AsyncTask<List<Pair<String,String>>, Integer, String> {
        private String url;
        private UrlContentListener listener;

        public PostUrlTask(HttpClient client) {
            this.listener = client;
        }

        public void SetUrl(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(List<Pair<String,String>>... lists) {
            // Only the first list given to execute is sent.
            List<Pair<String, String>> p = lists[0];
            try {
                URL u = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) u.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.connect();

                // The form-encoded body is written and its stream closed before the response is
                // read.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(p));
                writer.flush();
                writer.close();
                os.close();

                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String s = "";
                String line = null;
                while ((line = rd.readLine()) != null) {
                    s = s + line + "\n";
                }
                return s;
            } catch (Exception e) {
                Log.e("HTTP_CLIENT", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if(s == null) {
                listener.onUrlContentFail();
            } else {
                listener.onUrlContentGet(s);
            }
        }

        /**
         * Joins the pairs as name=value with "&", both sides URL-encoded as UTF-8. For [("a","1"),
         * ("b","x y")] the result is "a=1&b=x+y"; an empty list gives an empty body.
         */
        private String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Pair<String, String> pair : params)
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.first, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.second, "UTF-8"));
            }

            return result.toString();
        }
    }
}
