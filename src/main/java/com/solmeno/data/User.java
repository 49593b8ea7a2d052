/*
 * Plain holder of one account's name, passswd and token: the name is set at construction, and
 * every field can be replaced through its setter.
 */
package com.solmeno.data;

/**
 * The signed-in account: its name (the e-mail it signs in with), password and session token.
 */
public class User extends HostDataEntity {

    private static final long serialVersionUID = 1L;

    private String name;
    private String passswd;
    private String token;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassswd() {
        return passswd;
    }

    public void setPassswd(String passswd) {
        this.passswd = passswd;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // The text form shows only the name, leaving passswd and token out.
        return "User{name=" + name + "}";
    }
}
