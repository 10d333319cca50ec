/*
 * Subclass of the push SDK's PushService that adds no code of its own.
 */
package com.brivono.palm.push;

import com.igexin.sdk.PushService;

public class MhGtPushService extends PushService {
}
