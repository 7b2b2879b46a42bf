package com.weltalix.television;
final class FavoriteItems {}
