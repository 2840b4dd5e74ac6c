/*
 * Declares a marker interface that adds no members beyond those of Store.
 */
package app.cache.api

interface KeyValueStore : Store
