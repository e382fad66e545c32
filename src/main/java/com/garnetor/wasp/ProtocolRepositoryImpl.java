package com.garnetor.wasp;

/**
 * Repository of XML protocols (soap11/soap12/httpget). Only cast and stored (SMI 956, 1740); no
 * member is used.
 */
public class ProtocolRepositoryImpl {
}
