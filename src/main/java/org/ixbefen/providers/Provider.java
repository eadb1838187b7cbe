/*
 * Serializable holder of a single enabled flag that defaults to true.
 */
package org.ixbefen.providers;

import java.io.Serializable;

public class Provider implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean enabled = true;
}
