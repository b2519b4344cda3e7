/*
 * Base for sessions that take a request with its source and return an abort handle. It creates a
 * set for pending requests, an observer list for responses and a non-fair lock that subclasses
 * share; here they start empty.
 */
package comm.request;

import trace.Trace;

import observer.ObserverList;

import request.Request;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractSession {

	protected ObserverList responses;

	protected final Lock lock;

	protected Set pendingRequests;

	protected AbstractSession() {
		super();

		Trace.forClass(getClass());

		pendingRequests = new HashSet();
		responses = new ObserverList();
		lock = new ReentrantLock(false);
	}

	public abstract AbortHandle submit(final Request request, final Object source);

}
