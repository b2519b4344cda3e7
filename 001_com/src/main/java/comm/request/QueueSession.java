/*
 * Session bound to one required connection, with request and response queues and an entry map
 * built by overridable factory methods. Each submit makes a fresh cancel token and returns a
 * handle that sets that token while holding the session's shared lock.
 */
package comm.request;

import trace.Trace;

import connection.Connection;

import request.Request;

import listener.Listener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class QueueSession extends AbstractSession {

	protected final Queue requestQueue;

	protected final Queue responseQueue;

	protected final Map entries;

	protected final Connection connectionOperator;

	private final Listener listener;

	public QueueSession(final Connection connectionOperator, Listener listener) {
		super();

		Trace.forClass(getClass());

		// A null listener is accepted; only the connection is required.
		if (connectionOperator == null) {
			throw new IllegalArgumentException("Connection operator may not be null");
		}

		this.connectionOperator = connectionOperator;
		this.listener = listener;
		// These factories run inside the constructor, so an override that reads subclass fields
		// sees them before their initializers run.
		requestQueue = createRequestQueue();
		responseQueue = createResponseQueue();
		entries = createEntryMap();
	}

	@Override
	public AbortHandle submit(final Request request, final Object source) {

		// One token per submit call, so aborting one handle leaves other submissions unaffected.
		final CancelToken token = new CancelToken();

		return new AbortHandle() {
			@Override
			public void abortRequest() {

				// Other code that takes this same lock cannot run while the cancel is in progress.
				lock.lock();
				try {

					token.cancel();

				} finally {

					lock.unlock();
				}
			}
		};

	}

	protected Queue createRequestQueue() {
		return new LinkedList();
	}

	protected Map createEntryMap() {
		return new HashMap();
	}

	protected Queue createResponseQueue() {
		return new LinkedList();
	}

}
