package ch.dunes.log;

import java.io.Serializable;

/**
 * Marks where a page of logs ends, so that the next or previous page can be asked for.
 */
public interface IPagingToken extends Serializable {
}
