package ch.dunes.log;

import java.io.Serializable;

/**
 * One page of logs of type T, with the paging token of type P that leads to its neighbours.
 */
public class LogPageResult<T, P extends IPagingToken> implements Serializable {

	private static final long serialVersionUID = 1L;
}
