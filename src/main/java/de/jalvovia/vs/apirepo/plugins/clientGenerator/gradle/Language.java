package de.jalvovia.vs.apirepo.plugins.clientGenerator.gradle;

/**
 * Client languages. java uses the own generator; every other constant is the name of an OpenAPI
 * Generator client generator.
 */
public enum Language {
    java, kotlin, python, typescript
}
