package com.telritix.app.model

/** The home list's reply: data holds the resources in the order they are shown. */
data class ResourceResponse(val data: List<Resource>?)

/** One resource: type "1" opens link, any other type is not opened. */
data class Resource(val title: String?, val description: String?, val type: String?, val link: String)
