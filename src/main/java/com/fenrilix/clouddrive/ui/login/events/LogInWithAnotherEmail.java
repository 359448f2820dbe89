package com.fenrilix.clouddrive.ui.login.events;

public class LogInWithAnotherEmail {
}
