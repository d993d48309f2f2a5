/*
 * Sends registration, email login and Facebook login requests through HttpClient and keeps the
 * resulting user details. Each request method sets its own tag on the client ("register", "login"
 * or "fblogin") before postUrl. The profile fields are filled either from Facebook data up front
 * or later by OnRegisterSuccess and OnLoginSuccess, which callers invoke with the server's reply.
 * isLogged is the only login state and starts false.
 */
package com.rendalin.rendalin;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    /**
     * Fixed at construction; only read back through isFacebook.
     */
    private boolean facebook;
    private boolean isLogged;

    private String userid;
    private String firstname;
    private String lastname;
    private String email;
    private String ageRange;
    private String link;
    private String gender;
    private String locale;
    private String timezone;

    private String fbid;

    public UserProfile (boolean facebook){
        this.facebook = facebook;
        this.isLogged = false;
    }

    /**
     * Posts the form and changes no fields; the user id arrives later through OnRegisterSuccess.
     */
    public void Register(HttpClient client, String url, String firstname, String lastname, String email, String password){
        client.setTag("register");
        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("firstname", firstname));
        params.add(new Pair<String, String>("lastname", lastname));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("password", password));
        client.postUrl(url, params);
    }

    public void OnRegisterSuccess(String userid){
        this.userid = userid;
        Log.d("USER", "Userid= " + userid);
    }

    public void LoginFacebook(HttpClient client, String url, JSONObject data){
        try {
            client.setTag("fblogin");
            // getValue turns missing keys into empty strings, so no value from these lookups is
            // null.
            fbid = getValue(data, "id");
            firstname = getValue(data, "first_name");
            lastname = getValue(data, "last_name");
            email = getValue(data, "email");
            if (data.has("age_range")) {
                JSONObject age = data.getJSONObject("age_range");
                if (age.has("min")) {
                    // With min 18 and max 24 this builds "min: 18 max: 24".
                    ageRange = "min: " + age.getInt("min");
                }
                if (age.has("max")) {
                    ageRange += " max: " + age.getInt("max");
                }
            }else{
                ageRange = "";
            }
            link = getValue(data, "link");
            gender = getValue(data, "gender");
            locale = getValue(data, "locale");
            timezone = getValue(data, "timezone");


            List<Pair<String,String>> params = new ArrayList<>();
            params.add(new Pair<String, String>("fbid", fbid));
            params.add(new Pair<String, String>("firstname", firstname));
            params.add(new Pair<String, String>("lastname", lastname));
            params.add(new Pair<String, String>("email", email));
            params.add(new Pair<String, String>("age_range", ageRange));
            params.add(new Pair<String, String>("link", link));
            params.add(new Pair<String, String>("gender", gender));
            params.add(new Pair<String, String>("locale", locale));
            params.add(new Pair<String, String>("timezone", timezone));

            client.postUrl(url, params);

            // Set as soon as the post is issued, without waiting for a reply; a JSONException
            // earlier skips both the post and this flag.
            this.isLogged = true;

        }catch (JSONException e){
            Log.e("USER", e.getMessage());
        }
    }

    /**
     * Posts the credentials under the login tag; state changes only later, in OnLoginSuccess.
     */
    public void Login(HttpClient client, String url, String email, String password){
        client.setTag("login");
        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("password", password));

        client.postUrl(url, params);
    }

    /**
     * getString throws when a key is missing; fields are assigned in order, so a missing firstname
     * leaves userid and email updated but isLogged unchanged.
     */
    public void OnLoginSuccess(JSONObject data, String email) throws JSONException{
        this.userid = data.getString("userid");
        this.email = email;
        this.firstname = data.getString("firstname");
        this.lastname = data.getString("lastname");
        this.isLogged = true;
    }

    /**
     * Returns an empty string for an absent key instead of letting getString throw.
     */
    private String getValue(JSONObject data, String name) throws JSONException{
        if (data.has(name)) {
            return data.getString(name);
        }else{
            return "";
        }
    }

    public boolean isFacebook() {
        return facebook;
    }

    public boolean isLogged() {
        return isLogged;
    }
}
