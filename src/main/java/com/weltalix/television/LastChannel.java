package com.weltalix.television;
final class LastChannel {}
