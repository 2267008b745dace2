<%= session.getAttribute("yonghusf") %>
