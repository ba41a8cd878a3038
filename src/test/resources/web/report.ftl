report for ${name!"anon"} (${template})
