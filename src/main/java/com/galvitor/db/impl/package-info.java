/**
 * Marks this package as internal through OJAI's API.Internal annotation.
 */
@API.Internal
package com.galvitor.db.impl;

import org.ojai.annotation.API;
