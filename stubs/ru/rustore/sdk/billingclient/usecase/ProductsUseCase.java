// Stand-in for the RuStore billing SDK's product list: every asked id is offered.
package ru.rustore.sdk.billingclient.usecase;

import java.util.ArrayList;
import java.util.List;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.core.tasks.Task;

public final class ProductsUseCase {

    public Task<List<Product>> getProducts(List<String> productIds) {
        List<Product> products = new ArrayList<>();
        for (String id : productIds) products.add(new Product(id));
        return Task.success(products);
    }
}
