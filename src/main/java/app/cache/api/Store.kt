package app.cache.api

/**
 * The common type of the app's stores.
 */
interface Store
