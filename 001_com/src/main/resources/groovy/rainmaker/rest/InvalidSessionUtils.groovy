// Ends the console sessions of a user or of the members of a group, as the session bindings ask.
import zero.core.context.GlobalContext

// Ends every session signed in as that user name; answers how many ended.
def invalidateSession(id) {
    GlobalContext.invalidateSessions { it.session?.username == id }
}

// Ends every session of the user with that uuid.
def invalidateSessionByUUID(uuid) {
    GlobalContext.invalidateSessions { it.session?.uuid == uuid }
}

// Ends every session of a member of the group with that uuid.
def invalidateSessionForGroup(uuid) {
    GlobalContext.invalidateSessions { it.session?.groups?.contains(uuid) }
}
