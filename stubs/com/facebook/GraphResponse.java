// Stand-in for the Facebook SDK's Graph API response (com.facebook.GraphResponse): the callers read the answer from the callback's first argument only.
package com.facebook;

/**
 * Empty here; the SDK's GraphResponse also carries the request's error and raw JSON.
 */
public class GraphResponse
{
}
