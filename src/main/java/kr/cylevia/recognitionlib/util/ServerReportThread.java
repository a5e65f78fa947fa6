/*
 * A Thread subclass with no members of its own; started as it is, it runs no task.
 */
package kr.cylevia.recognitionlib.util;

public class ServerReportThread extends Thread {
}
