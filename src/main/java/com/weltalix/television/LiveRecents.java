package com.weltalix.television;
final class LiveRecents {}
