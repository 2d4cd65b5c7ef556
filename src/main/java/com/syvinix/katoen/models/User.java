/*
 * Keeps the signed-in user as an ActiveAndroid row in the "User" table, built from the server's
 * JSON reply. The JSON constructor reads each key with a strict getter, so a missing key or a
 * value of the wrong type throws JSONException. url_image is the one key that may be absent or
 * JSON null. The type arrives as an integer and is kept as its decimal string, and the reset flag
 * arrives as an integer and is kept as a boolean.
 */
package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *Clase encargada de gestionar los datos del usuario
 */
@Table(name = "User")
public class User extends Model {

    private String JSON_PARSER_ID = "id";
    private String JSON_PARSER_NAME = "name";
    private String JSON_PARSER_TYPE = "type";
    private String JSON_PARSER_SURNAME = "surname";
    private String JSON_PARSER_EMAIL = "email";
    private String JSON_PARSER_PHONE = "phone";
    private String JSON_PARSER_URL_IMAGE = "url_image";
    private String JSON_PARSER_RESET_PASSWORDS_NUMBER = "reset_password_at_next_login";
    private String JSON_PARSER_API_TOKEN = "api_token";

    @Column(name = "IdUser")
    private int idUser;
    @Column(name = "Name")
    private String name;
    @Column(name = "Surname")
    private String surname;
    @Column(name = "TypeUser")
    private String type;
    @Column(name = "Email")
    private String email;
    @Column(name = "Phone")
    private String phone;
    @Column(name = "UrlImage")
    private String urlImage;
    @Column(name = "ResetPasswordNumber")
    private boolean needResetPasswordNumber;
    @Column(name = "UserToken")
    private String userToken;

    /**
     * ActiveAndroid needs a no-argument constructor to rebuild users loaded from the database.
     */
    public User() {
        super();
    }

    /**
     * Builds a user from the server JSON. A missing key or one of the wrong type throws, so the
     * caller shows the failure instead of storing a user without its token.
     */
    public User(JSONObject obj) throws JSONException {
        super();
        idUser = obj.getInt(JSON_PARSER_ID);
        name = obj.getString(JSON_PARSER_NAME);
        surname = obj.getString(JSON_PARSER_SURNAME);
        // The integer is kept as text, so a type of 2 is stored as "2".
        type = String.valueOf(obj.getInt(JSON_PARSER_TYPE));
        email = obj.getString(JSON_PARSER_EMAIL);
        phone = obj.getString(JSON_PARSER_PHONE);
        // isNull is true both for a missing key and for JSON null, and either case leaves urlImage
        // null.
        urlImage=obj.isNull(JSON_PARSER_URL_IMAGE)?null:obj.getString(JSON_PARSER_URL_IMAGE);
        int reset = obj.getInt(JSON_PARSER_RESET_PASSWORDS_NUMBER);
        // Any nonzero value means a reset is needed. For example 1 gives true and 0 gives false.
        needResetPasswordNumber = !(reset == 0);
        userToken=obj.getString(JSON_PARSER_API_TOKEN);
    }

    public int getIdUser() {
        return idUser;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public boolean needResetPasswordNumber() {
        return needResetPasswordNumber;
    }

    public String getUserToken(){
        return userToken;
    }
}
