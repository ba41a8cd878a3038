<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>${_t("m:app.title")}</title></head><body>
<h1>${_t("m:app.title")}</h1>
<p>${_t("hello", session.uid, "${session.roles?size}")}</p>
<p>${_t("home.roles", session.roles?join(", "))}</p>
<#if hasRole("admins")><p><a href="/admin.page">${_t("m:home.admin")}</a></p></#if>
<p><a href="/logout">${_t("m:logout")}</a></p>
</body></html>
