package com.weltalix.television;
final class PlaylistStore {}
