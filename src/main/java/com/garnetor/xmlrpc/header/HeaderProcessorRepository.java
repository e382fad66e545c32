package com.garnetor.xmlrpc.header;

import org.garnetor.config.Configurable;

/**
 * Registry of SOAP header processors and header declarations contributed by packages.
 */
public interface HeaderProcessorRepository {
    public void addHeaderProcessor(Configurable entry);

    public void removeHeaderProcessor(String name);

    public void addHeaderProcessorDeclaration(Configurable entry);

    public void removeHeaderProcessorDeclaration(String name);
}
