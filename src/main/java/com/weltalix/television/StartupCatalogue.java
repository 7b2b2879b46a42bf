package com.weltalix.television;
final class StartupCatalogue {}
