package com.solrator.toolkit.security.crypto.ec;

/**
 * How the domain parameters of an EC public key are given in its encoding (the X9.62
 * EcpkParameters choice): by curve name, explicitly, or not at all (implicitlyCA: the receiver
 * knows them, for instance from its own key).
 */
public final class EcParameterFormat {
    public static final EcParameterFormat namedCurve = new EcParameterFormat("namedCurve");
    public static final EcParameterFormat explicit = new EcParameterFormat("explicit");
    public static final EcParameterFormat implicitCA = new EcParameterFormat("implicitCA");

    private final String name;

    private EcParameterFormat(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
