package com.jalreren.heart.model;

/**
 * Holds a token string and its expiry value as two plain fields.
 */
public class Token {
    public String token;
    public String expire;
}
