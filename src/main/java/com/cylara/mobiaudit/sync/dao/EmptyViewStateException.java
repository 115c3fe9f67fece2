package com.cylara.mobiaudit.sync.dao;

/** A survey whose saved view state is empty: there is nothing to post. */
public class EmptyViewStateException extends Exception {
}
