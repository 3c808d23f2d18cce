package io.fenteno.managers

import io.fenteno.models.PLYProduct

internal object PLYProductsManager {
    private var products: List<PLYProduct>? = null

    suspend fun fetchProducts(): List<PLYProduct> =
        PLYManager.network { PLYManager.apiService.getProducts() }.also { products = it }

    /**
     * Fetches the products on first use or when refresh is set; otherwise returns those loaded.
     */
    suspend fun allProducts(refresh: Boolean): List<PLYProduct> =
        products?.takeUnless { refresh } ?: fetchProducts()
}
