package com.norbelix.mobile.lbs.appfactory;

/**
 * Stand-in for the map SDK's data-exchange listener (outside code, not in the sources): the type of
 * QHAppFactory's listener field, which nothing sets.
 */
public interface IWareDataListener {
}
