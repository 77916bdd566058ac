package com.ralrirex.app.qbrick.model;

/**
 * One option of a Poll. Nothing reads its fields yet.
 */
public class Option {
}
