/*
 * Empty Serializable base class with a fixed serialVersionUID of 1.
 */
package com.caldanex.pencilenglish.module;

import java.io.Serializable;

public class BaseModule implements Serializable {

    private static final long serialVersionUID = 1L;
}
