// Replaces the maker's client module: a saved run configuration.
package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

data class RunConfigurationResponse(val id: String, val definition: RunConfigurationRequest)
