package com.belsano.helper;

/**
 * When the game reports its server and role.
 */
public enum NBServerRoleSubmitTypes {
    /**
     * NB sends the constant's name() as the report's type.
     */
    SELECT_SERVER,
    CREATE_ROLE,
    ENTER_GAME,
    ROLE_LEVELUP
}
