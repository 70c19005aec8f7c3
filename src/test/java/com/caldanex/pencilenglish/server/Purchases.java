package com.caldanex.pencilenglish.server;

/**
 * Marks a course bought for a signed-in user on the backend stand-in, as a paid order would on the real
 * backend. The stand-in itself offers no way to pay: only test code reaches its users.
 */
public final class Purchases {
    private Purchases() {
    }

    public static void record(BackendServer server, String token, int tid) {
        synchronized (server) {
            BackendServer.User u = server.find(true, token);
            if (u == null) {
                throw new IllegalArgumentException("unknown token " + token);
            }
            u.bought.add(tid);
            u.cart.remove(tid);
        }
    }
}
