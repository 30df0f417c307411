/*
 * Common contract letting callers ask any sharing target whether it is available.
 */
package com.norbedor.iaparentapplib.sharing.providers;

public interface SharingProvider {
    boolean isAvailable();
}
