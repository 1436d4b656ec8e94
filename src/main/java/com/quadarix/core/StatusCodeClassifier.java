/*
 * Maps an HTTP status code to its class by its hundreds digit, giving 1 to 5 for codes 100 to 599
 * and 6 for anything else.
 */
package com.quadarix.core;

final class StatusCodeClassifier {

    // Returns 1 informational, 2 successful, 3 redirection, 4 client error, 5 server error, 6 unknown
    static int getStatusClass(final int statusCode) {
        final int statusClass;

        // Integer division keeps the hundreds digit: 404 / 100 is 4, while 99 / 100 is 0 and -150
        // / 100 is -1, which both fall to 6.
        switch (statusCode / 100) {
            case 1:
                statusClass = 1;
                break;
            case 2:
                statusClass = 2;
                break;
            case 3:
                statusClass = 3;
                break;
            case 4:
                statusClass = 4;
                break;
            case 5:
                statusClass = 5;
                break;
            default:
                statusClass = 6;
                break;
        }

        return statusClass;
    }
}
