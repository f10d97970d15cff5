/*
 * Declares an empty public class with no fields or methods.
 */
package jp.calbelix.Hanako;

public class GoogleAnalytics {
}
