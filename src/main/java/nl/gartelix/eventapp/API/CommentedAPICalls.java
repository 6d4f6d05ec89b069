/*
 * Declares an empty public class that holds no fields or methods.
 */
package nl.gartelix.eventapp.API;

public class CommentedAPICalls {
}
