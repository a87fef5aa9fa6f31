/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.bradatra.leltekultrasound.flutter.views.us.listeners

class ProbeInfoListener
