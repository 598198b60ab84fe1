// Ends the console sessions of a user or of the members of a group, as the session bindings ask.
import zero.core.context.GlobalContext

// Ends every session signed in as that user name; answers how many ended.
def invalidateSession(id) {
    GlobalContext.invalidateSessions { it.session?.username == id }
}

// Ends every session of the user with that uuid (the sign-in's token's userID).
def invalidateSessionByUUID(uuid) {
    GlobalContext.invalidateSessions { it.session?.uuid == uuid }
}

// Ends every session of a member of the group with that uuid (one of the sign-in's token's
// group ids); a session without groups is no member.
def invalidateSessionForGroup(uuid) {
    GlobalContext.invalidateSessions { it.session?.groups?.contains(uuid) == true }
}
