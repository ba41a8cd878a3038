extra ${name} ${template}
