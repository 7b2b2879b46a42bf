package com.weltalix.television;
final class CategoryNames {}
