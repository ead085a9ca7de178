// Stand-in for ConnectSDK (not served): the listener type a media command takes.
package com.connectsdk.service.capability.listeners;

public interface ResponseListener<T> {
}
