package com.miterix.models;

/**
 * Gson model for the answer to sendToken. The app reads none of its fields.
 */
public class TokenModel {
}
