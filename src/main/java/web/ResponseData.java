package web;

/**
 * The body of a disposable-token answer as the web screen reads it; it reads no field of it.
 */
public class ResponseData {
}
