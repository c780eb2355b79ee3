/*
 * Receives page-load outcomes: an error, a finished page, or a page finished with an error.
 */
package org.quanerix.web.utils;

public interface WebClientCallback {

    void onError();

    void onPageFinished();

    void onPageFinishedWithError();
}
